/*
 * Holds the PlatformTextInputService passed to the constructor; Kotlin's Intrinsics check throws
 * on null before the field is set.
 */
package app.textinput;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

public class TextInputController {
    private final PlatformTextInputService textInputService;

    public TextInputController(PlatformTextInputService platformTextInputService) {
        Intrinsics.checkNotNullParameter(platformTextInputService, "platformTextInputService");
        this.textInputService = platformTextInputService;
        // The reference is created but not kept
        new AtomicReference<>(null);
    }
}

package app.textinput;

import java.util.concurrent.atomic.AtomicReference;

import s8.j_2;

public class TextInputController {
    private final PlatformTextInputService textInputService;

    public TextInputController(PlatformTextInputService platformTextInputService) {
        j_2.e(platformTextInputService, "platformTextInputService");
        this.textInputService = platformTextInputService;
        // The reference is created but not kept
        new AtomicReference<>(null);
    }
}

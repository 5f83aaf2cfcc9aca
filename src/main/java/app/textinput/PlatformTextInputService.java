package app.textinput;

/** The platform's text input, which a TextInputController is given. */
public interface PlatformTextInputService {
}

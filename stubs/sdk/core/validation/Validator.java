// Stand-in for the Helpshift SDK core's form checks (the SDK isn't served): description, name and email.
package sdk.core.validation;

import java.util.regex.Pattern;

public final class Validator {
    public enum Error { NONE, EMPTY, ONLY_SPECIAL_CHARACTERS, LESS_THAN_MINIMUM_LENGTH, INVALID_EMAIL }

    private static final Pattern LETTER_OR_DIGIT = Pattern.compile("[\\p{L}\\p{N}]");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private Validator() {}

    public static Error description(String text, int minLength) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return Error.EMPTY;
        if (!LETTER_OR_DIGIT.matcher(t).find()) return Error.ONLY_SPECIAL_CHARACTERS;
        if (t.length() < minLength) return Error.LESS_THAN_MINIMUM_LENGTH;
        return Error.NONE;
    }

    public static Error email(String text, boolean required) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return required ? Error.EMPTY : Error.NONE;
        return EMAIL.matcher(t).matches() ? Error.NONE : Error.INVALID_EMAIL;
    }
}

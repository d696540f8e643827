package app.util;

public abstract class NullChecks {
    // Accepts only null; any other value is rejected with a ClassCastException.
    public static void assertNull(Object value){
        if (value==null){
            return;
        }
        // Unchecked exception, so callers need no throws clause or catch.
        throw new ClassCastException();
    }
}

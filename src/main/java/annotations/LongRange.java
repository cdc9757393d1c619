package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a {@code long} range from {@link #from()} to {@link #to()} for the annotated type use.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE_USE )
public @interface LongRange
{
    /**
     * Both bounds are required, since neither element has a default.
     */
    long from();

    long to();
}

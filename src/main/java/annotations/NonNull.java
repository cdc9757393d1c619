package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a type use is non-null.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE } )
public @interface NonNull
{
}

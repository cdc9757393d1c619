package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an element holds plain text, not a key or a resource name.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.METHOD } )
public @interface PlainText
{
}

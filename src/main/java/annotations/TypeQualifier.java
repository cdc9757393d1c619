package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Allowed targets: {@code TYPE}, {@code TYPE_USE}.</p>
 */
@Documented
@Target( { ElementType.TYPE, ElementType.TYPE_USE } )
@Retention( RetentionPolicy.CLASS )
public @interface TypeQualifier
{
}

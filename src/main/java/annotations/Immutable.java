package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Allowed targets:</p>
 * <ul>
 *   <li>{@code TYPE} (class/interface)</li>
 *   <li>{@code TYPE_USE}</li>
 * </ul>
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE, ElementType.TYPE_USE } )
public @interface Immutable
{
}

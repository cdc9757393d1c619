/*
 * Marker for methods, constructors and types, kept in class files but not readable through
 * reflection at run time.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE } )
public @interface Generated
{
}

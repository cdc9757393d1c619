/*
 * Method and constructor annotation holding an optional text contract, a purity flag and a text
 * mutates entry, all kept in class files only.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a contract on a method or constructor.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR } )
public @interface MethodContract
{
    @PlainText
    String value() default "";

    boolean pure() default false;

    @PlainText
    String mutates() default "";
}

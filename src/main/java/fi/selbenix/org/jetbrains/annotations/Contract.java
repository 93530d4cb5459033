package fi.selbenix.org.jetbrains.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained in class files but not visible through reflection at runtime; only methods may be
 * annotated.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Contract {
    /**
     * @return contract clauses describing the annotated method
     */
    String value() default "";

    /**
     * @return true if the annotated method has no side-effects
     */
    boolean pure() default false;
}

package kd.imc.bdm.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The record field that a bean field is copied to and from by DynamicObjectUtil; on a list, the
 * entry field whose entries the list's beans become.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicField {
    String value();
}

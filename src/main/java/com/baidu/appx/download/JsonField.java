/*
 * Field annotation kept at runtime; ConfigSerializer reads it by reflection and skips static
 * fields and fields without it.
 */
package com.baidu.appx.download;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the JSON key {@link #name()} for {@link ConfigSerializer}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name();
}

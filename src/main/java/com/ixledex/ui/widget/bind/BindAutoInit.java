package com.ixledex.ui.widget.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the no-argument method that Widget.bindTo calls on a widget of the annotated class once it is bound. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindAutoInit {
	String value();
}

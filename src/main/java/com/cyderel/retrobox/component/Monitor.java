package com.cyderel.retrobox.component;

/**
 * A watching part held by ComponentManager. Nothing in the app creates one; the manager only
 * releases it when it exists.
 */
public interface Monitor {
    void release();
}

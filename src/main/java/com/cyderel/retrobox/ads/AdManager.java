package com.cyderel.retrobox.ads;

/**
 * Ad controller that follows the screen's lifecycle and can reset what it shows.
 */
public interface AdManager {

    void resume();

    void pause();

    void destroy();

    boolean isReady();

    void reset();
}

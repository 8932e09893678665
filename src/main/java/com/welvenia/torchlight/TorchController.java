/*
 * Lets the strobe thread ask its owner to set the light once strobing ends.
 */
package com.welvenia.torchlight;

public interface TorchController {
    void offOn(boolean offOn);
}

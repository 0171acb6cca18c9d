/** Real (native) Android graphics for every test here, so that images decode as on a TV. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.talnodex.tv;

import org.robolectric.annotation.GraphicsMode;

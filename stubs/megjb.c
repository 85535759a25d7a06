/* The China Mobile billing library megjb: an empty stand-in, so that System.loadLibrary finds it. */

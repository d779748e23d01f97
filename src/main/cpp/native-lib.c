/* native-lib: MainActivity loads this library when its class loads (System.loadLibrary("native-lib")).
 * No Java method of the app is native, so the library holds nothing that a caller needs. */
int mjaclock_native_lib_loaded(void) { return 1; }

/*
 * Stand-in for the maker's native libraries (not part of the SDK's own code).
 *
 * The Maven build compiles every stubs/native/*.c file with gcc into one shared library,
 * target/native/libstub.so. Each file holds the JNI functions of one area; a function does the
 * real work where that is cheap and gives a plain answer where it stands for the maker's engine
 * or cloud. This file only names the library; the areas' files hold the functions.
 */

/*
 * Contract for a value that writes itself to a file output stream and reads itself back from one.
 */
package com.norsavia.internal2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public interface FileStreamCodec {
    void writeTo(FileOutputStream outputStream) throws IOException;
    void readFrom(FileInputStream inputStream) throws IOException;
}

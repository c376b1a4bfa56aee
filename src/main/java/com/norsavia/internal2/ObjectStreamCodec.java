/*
 * FileStreamCodec that stores one Serializable value with Java object serialization. writeTo
 * serializes the held value, flushes it and syncs the file descriptor, so the bytes are on storage
 * before ObjectFileStore renames the file. readFrom replaces the held value with the deserialized
 * object, and getValue returns it.
 */
package com.norsavia.internal2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class ObjectStreamCodec<T extends Serializable> implements FileStreamCodec {

    private T value;

    ObjectStreamCodec() {

    }

    ObjectStreamCodec(T value) {
        this.value = value;
    }

    T getValue() {
        return value;
    }

    @Override
    public void writeTo(FileOutputStream outputStream) throws IOException {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.writeObject(value);
        objectOutputStream.flush();
        // Syncs after the flush so the buffered object bytes are included in what reaches storage.
        outputStream.getFD().sync();
        objectOutputStream.close();
    }

    @Override
    public void readFrom(FileInputStream inputStream) throws IOException {
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
        try {
            value = (T) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
        objectInputStream.close();
    }
}

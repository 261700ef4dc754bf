/*
 * Writes a sequence of objects into one file with Java object serialization, in order, replacing
 * any file already there. The list overload turns its list into an array and hands it to the array
 * overload.
 */
package com.dordero.lishuitransit.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class WriteObjectsToFile<T> {

    /**
     * A null path or array returns without touching the file. Each element must be Serializable.
     * Any IOException, including a failure to open the file, is printed and swallowed, so the
     * caller gets no signal and may be left with a partly written file. try-with-resources closes
     * the stream in every case.
     */
    public void onWriteObjects(String szFilePath, T[] objvel) {
        if (szFilePath == null || objvel == null)
            return;
        File fileObj = new File(szFilePath);
        if (fileObj.exists())
            fileObj.delete();
        try (ObjectOutputStream objOutPutStream = new ObjectOutputStream(new FileOutputStream(fileObj))) {
            for (T obj : objvel) {
                objOutPutStream.writeObject(obj);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onWriteObjects(String szFilePath, ArrayList<T> objsList) {
        if (szFilePath == null || objsList == null)
            return;
        // Because T is erased, this cast of Object[] does not fail at runtime inside this class.
        this.onWriteObjects(szFilePath, (T[]) objsList.toArray());
    }
}

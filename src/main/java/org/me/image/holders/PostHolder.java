/*
 * Wraps one file to be posted and caches its name at construction. Each getFile call counts as one
 * attempt. isFinish turns true once the holder is marked finished, more than three attempts are
 * made, or the file is gone. Equality and hashing follow the file path.
 */
package org.me.image.holders;

import java.io.File;

import org.me.constant.Constant;

public class PostHolder implements Constant {

    private int mRepeat = 0;
    private boolean mFinish = false;
    private File mFile;
    private String mName;

    public PostHolder(File file) {
        mFile = file;
        // The name is read from the path alone and does not need the file to exist.
        mName = mFile.getName();
    }

    public PostHolder(String file) {
        this(new File(file));
    }

    public boolean isExists() {
        return mFile.exists();
    }

    public File getFile() {
        // Attempts are counted on access, not on success: on the fourth call mRepeat reaches 4,
        // which is above 3, so isFinish turns true.
        mRepeat++;
        return mFile;
    }

    public boolean deleteFile() {
        return mFile.delete();
    }

    public String getName() {
        return mName;
    }

    public void setFinish() {
        mFinish = true;
    }

    public boolean isFinish() {
        return mFinish || mRepeat > 3 || !mFile.exists();
    }

    @Override
    public int hashCode() {
        return ((mFile != null) ? mFile.hashCode() : 0) + 445;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && (getClass() == obj.getClass())) {
            PostHolder other = (PostHolder) obj;
            // Matching compares the path strings, so holders built from different spellings of one
            // path are not equal.
            if (mFile != null && mFile.getPath().equals(other.mFile.getPath())) {
                result = true;
            }
        }
        return result;
    }

}

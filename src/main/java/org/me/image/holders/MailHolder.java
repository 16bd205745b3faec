/*
 * Wraps one file with a date string taken from its last-modified time, set once at construction
 * through the given format. It counts how many times the file is handed out. isFinish reports the
 * work as done once it is marked finished, the file is handed out more than four times, or the
 * file no longer exists. Equality compares file paths.
 */
package org.me.image.holders;

import java.io.File;
import java.text.SimpleDateFormat;

import org.me.constant.Constant;

public class MailHolder implements Constant {

    private int mRepeat = 0;
    private boolean mFinish = false;
    private File mFile;
    private String mDate;

    public MailHolder(File file, SimpleDateFormat dataFormat) {
        mFile = file;
        // The date is fixed here, so later changes to the file's timestamp do not change getDate.
        mDate = dataFormat.format(file.lastModified());
    }

    public MailHolder(String file, SimpleDateFormat dataFormat) {
        this(new File(file), dataFormat);
    }

    public String getDate() {
        return mDate;
    }

    public boolean isExists() {
        return mFile.exists();
    }

    public File getFile() {
        // Every call counts as an attempt; after the fifth call mRepeat is 5, which is above 4, so
        // isFinish turns true.
        mRepeat++;
        return mFile;
    }

    public void setFinish() {
        mFinish = true;
    }

    public boolean isFinish() {
        return mFinish || mRepeat > 4 || !mFile.exists();
    }

    public boolean deleteFile() {
        return mFile.delete();
    }

    @Override
    public int hashCode() {
        // The constant offset keeps a null file at hash 445.
        return ((mFile != null) ? mFile.hashCode() : 0) + 445;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && (getClass() == obj.getClass())) {
            MailHolder other = (MailHolder) obj;
            // Two holders match when their paths are equal strings, so the same file reached by
            // different path text does not match.
            if (mFile != null && mFile.getPath().equals(other.mFile.getPath())) {
                result = true;
            }
        }
        return result;
    }

}

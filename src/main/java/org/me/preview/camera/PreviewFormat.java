package org.me.preview.camera;

/**
 * A camera preview size. It is stored as "WIDTHxHEIGHT" under preview_size and shown in the size
 * spinner as "WIDTH x HEIGHT".
 */
public class PreviewFormat {

	public final int width;
	public final int height;

	public PreviewFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 640 by 480 gives "640x480", the form deserialize reads back.
	 */
	public String serialize() {
		return width + "x" + height;
	}

	/**
	 * Null, and any text that is not two positive numbers joined by "x" ("640", "axb", "0x480"),
	 * give null.
	 */
	public static PreviewFormat deserialize(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split("x");
		if (parts.length != 2) {
			return null;
		}
		try {
			int width = Integer.parseInt(parts[0]);
			int height = Integer.parseInt(parts[1]);
			if (width > 0 && height > 0) {
				return new PreviewFormat(width, height);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	@Override
	public String toString() {
		return width + " x " + height;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof PreviewFormat)) {
			return false;
		}
		PreviewFormat format = (PreviewFormat) object;
		return width == format.width && height == format.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}
}

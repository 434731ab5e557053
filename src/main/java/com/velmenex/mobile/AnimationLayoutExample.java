/*
 * An example caller of AnimationLayoutReader: reads an animation definition from standard input
 * and writes its layout record to standard output.
 */
package com.velmenex.mobile;

import java.io.IOException;

final class AnimationLayoutExample {
	public static void main(String[] args) {
		try {
			byte[] layout = AnimationLayoutReader.read(System.in);
			System.out.write(layout, 0, layout.length);
			System.out.flush();
		} catch (IOException error) {
			System.err.println(error.getMessage());
			System.exit(1);
		}
	}
}

/*
 * Holds one entry's name, date, flags and size as public fields. The no-argument form starts them
 * empty and zero, and toString prints all four.
 */
package com.seldarex.unrar;

public class FileInfo{

	public String name;
	public int date;
	public int flags;
	public long size;

	public FileInfo(){
		name = "";
		date = 0;
		flags = 0;
		size = 0;
	}

	public FileInfo(String Name, int Date, int Flags, long Size) {
		name = Name;
		flags = Flags;
		date = Date;
		size = Size;
	}

	@Override
	public String toString() {
		return "name : " + name + "; " + "Date : " + date  + "; " + "flags : " + flags  +
				"; " + "size : " + size;
	}
}

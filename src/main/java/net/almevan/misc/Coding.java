package net.almevan.misc;

import java.util.Date;

public class Coding  {
	
	private String localVariable1 = null;
	
	public Coding()  {
		// Instantiate the field
		localVariable1 = new String();
		
		// Ternary operator
		// boolean condition ? <expression1> : <expression2>
		String temp = localVariable1.equals("test") ? "zzz" : "xxx";
		
		// Same thing
		if(localVariable1.equals("test")) {
			// Same result as the ternary above; temp ends with the same value either way.
			temp = "zzz";
		}
		else {
			temp = "xxx";
		}
		
		// Instantiating vars
		Date foo = new Date();
		Date boo = new Date();
	}

	public String getLocalVariable1() {
		return localVariable1;
	}

	public void setLocalVariable1(String string) {
		localVariable1 = string;
	}

}

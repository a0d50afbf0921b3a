/*
 * Prints four doubles rounded with Math.rint and cast to int, showing that exact halves go to the
 * even neighbour rather than up.
 */
package com.hi.fish.activity;

public class Test {

	/**
	 * 四舍五入取整:Math.rint
	 * 四舍五入取整:(int)Math.rint(2)=2
	 * 四舍五入取整:(int)Math.rint(2.1)=2
	 * 四舍五入取整:(int)Math.rint(2.5)=2（==>不符合四舍五入）
	 * 四舍五入取整:(int)Math.rint(2.9)=3
	 */
	public static void main(String[] args) {
		double i=2;
		double j=2.1;
		double k=2.5;
		double m=2.9;
		System.out.println("四舍五入取整:Math.rint(2)="+(int)Math.rint(i));
		System.out.println("四舍五入取整:Math.rint(2.1)="+(int)Math.rint(j));
		// 2.5 is a tie, so rint returns the even value 2.0; 3.5 would give 4.0.
		System.out.println("四舍五入取整:Math.rint(2.5)="+(int)Math.rint(k));
		System.out.println("四舍五入取整:Math.rint(2.9)="+(int)Math.rint(m));
	}

}

/*
 * Plain data for one actor: position, phase, timer, colour and the name shown as its text.
 */
package main;

public final class Actor {

	// 坐标
	int x = 0, y = 0;

	int phase = 0;

	int timer = 0;

	int color = 0;
	
	String text;

	public Actor(GameMenu gameMenu, String name, int color) {
		 x = 0;
		 y = 0;
		 this.text = name;
		 this.phase = 0;
		 this.timer = 0;
		 this.color = color;
	}
}

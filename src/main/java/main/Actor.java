package main;

public final class Actor {

	// 坐标
	int x = 0, y = 0;

	int frame = 0;

	int timer = 0;

	int type = 0;
	
	String name;

	/**
	 * The menu argument is not kept; every counter starts at zero.
	 */
	public Actor(GameMenu gameMenu, String name, int color) {
		 x = 0;
		 y = 0;
		 this.name = name;
		 this.frame = 0;
		 this.timer = 0;
		 this.type = color;
	}
}

package com.yanzhenjie.wheel;

public final class R{

	public static final class drawable{
	
	public static final int wheel_val=0x7f07011d;
	}
}

package com.SelsaVio.Offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
	@Override
	public final void a (GlideBuilder builder)
	{
		// Asks for 32-bit ARGB_8888 decoding for images loaded through Glide.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

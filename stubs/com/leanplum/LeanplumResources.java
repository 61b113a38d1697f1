package com.leanplum;

import android.content.res.Resources;

/**
 * Stand-in for the Leanplum analytics SDK's resources wrapper: it passes through to the base
 * resources.
 */
public class LeanplumResources extends Resources
{
	@SuppressWarnings("deprecation")
	public LeanplumResources(Resources base)
	{
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
	}
}

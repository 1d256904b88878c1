/*
 * Maps a transformation name to a new instance of its class, each bound to the given application
 * name; only XformMicroMoneyToCurrency is known, and any other name throws.
 */
package tenx.common.plumblets.transformations;

import tenx.common.utils.Snippets;

public class TransformInMemFactory
{
	private TransformInMemFactory()
	{
		
	}
	
	public static ITransformInMem tryGetTransformInMemObject(String transformation, String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(transformation, "canonicalName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		
		switch(transformation)
		{
			case "XformMicroMoneyToCurrency":
				return new XformMicroMoneyToCurrency(appName);
			default: throw new IllegalArgumentException("Unsupported transformation encountered!! xform=" + transformation);
		}
	}
}

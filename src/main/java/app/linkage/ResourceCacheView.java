/*
 * ResourceCache over a ChannelSource, always passing false as the second constructor argument.
 */
package app.linkage;

public class ResourceCacheView extends ResourceCache {

	public ResourceCacheView(ChannelSource resource) {
		super(resource, false);
	}

}

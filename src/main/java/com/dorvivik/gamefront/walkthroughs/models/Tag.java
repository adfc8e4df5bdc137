package com.dorvivik.gamefront.walkthroughs.models;

/**
 * The simplest of POJO classes representing a tag. Note the final field and
 * constructor -- that's because it shouldn't change once it's first set. The
 * literal purpose of a tag is to represent a potentially large amount of text
 * with a small amount of data - a reference from the video to the tag.
 */
public class Tag
{
	public final String name;
	
	public Tag(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// Returns the name as is, so a null name gives null rather than text.
		return name;
	}
}

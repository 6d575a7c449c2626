/*
 * Gathers the text of an href element whose ancestors are Link and then Model, as given by the tag
 * stack, into linkHref; every other tag is ignored.
 */
package app.render;

import com.ixledex.io.ITagParser;

public final class KmlParser implements ITagParser {
	public String linkHref;
	
	@Override
	public Class[] getAttributeClasses() {
		return new Class[] { KmlNoTag.class };
	}
	
	@Override
	public Enum getTag(String tag) {
		return KmlTag.parse(tag);
	}
	
	@Override
	public void parseTag(Enum tag, TagAttributes attr) {
	}
	
	@Override
	public void parseTagContains(Enum tag, TagContains text) {
		switch ((KmlTag)tag) {
		default: break;
		case href:
			TagAttributes ancestors = text.getAttributes();
			// Each matching href overwrites linkHref, so the last one in the document wins.
			if (ancestors.getTagAt(1) == KmlTag.Link && ancestors.getTagAt(2) == KmlTag.Model) {
				linkHref = text.decodeString();
			}
			break;
		}
	}
	
	@Override
	public void parseTagEnd(Enum tag, TagAttributes attr) {
	}
	
	@Override
	public void parseEnd() {
	}
	
	static enum KmlTag {
		kml, Folder, Placemark, Model, Link, href;
		static KmlTag parse(String s) {
			// valueOf is case-sensitive; any unknown element name yields null instead of throwing.
			try {
				return KmlTag.valueOf(s);
			} catch (Throwable t) {
				return null;
			}
		}
	}
	
	static enum KmlNoTag {}
}

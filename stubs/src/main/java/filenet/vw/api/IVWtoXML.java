/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/** An item that can be written into a configuration export. */
public interface IVWtoXML {
	void toXML(StringBuffer buf) throws VWException;
}

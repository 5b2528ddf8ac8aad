/*
 * Holds one graph's name, mode names and per-mode SDF3 file names; the package-private fields let
 * the translator overwrite them after construction.
 */
package org.zenvodor.cse.cap.cic.analysis;

import java.util.List;

/**
 * What CICtoSDF3Translator.generateInformationfile records of one graph: its name, its mode names
 * and the SDF3 file of each mode.
 */
public class SDF3GraphInfo {
	String mGraphName;
	List<String> mModeList;
	List<String> mFileNameList;

	public SDF3GraphInfo(String graphName, List<String> modeList, List<String> fileNameList)
	{
		mGraphName = graphName;
		mModeList = modeList;
		mFileNameList = fileNameList;
	}
}

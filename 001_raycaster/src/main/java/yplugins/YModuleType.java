package yplugins;

/**
 * Where the tab of a module goes: TOOL among the tool tabs, SEGMENTATION among the
 * segmentation tabs.
 */
public enum YModuleType {
	TOOL,
	SEGMENTATION
}

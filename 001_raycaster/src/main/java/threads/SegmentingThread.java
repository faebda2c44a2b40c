package threads;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import settings.SettingsOwner;

/**
 * Thread of a segmentation generator. The image stack sends M_SEG_START before its work and
 * M_SEG_END after it, so the generator panels stay disabled meanwhile.
 */
public abstract class SegmentingThread extends RSThread {

	public SegmentingThread(SettingsOwner parent, boolean monitor) {
		super(parent, monitor, false);
	}

	@Override
	public void run() {
		MasterControl.get_is().send_message(new Message(ImageStack.M_SEG_START, null));
		try {
			super.run();
		} finally {
			MasterControl.get_is().send_message(new Message(ImageStack.M_SEG_END, null));
		}
	}
}

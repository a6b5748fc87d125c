package it.velrotix.somo;

import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.somo.restclient.rest.client.ProjectResourceClient;
import it.velrotix.util.swing.ImageLabelComponent;

import java.io.File;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

/** Host stand-in: SomoDownloadDialog, of which the plug-ins use the snapshot downloader only. */
public class SomoDownloadDialog
{
	private SomoDownloadDialog()
	{
	}

	/**
	 * Fetches the snapshot image of a project version into the label, from the cache when it holds
	 * it; the stand-in server keeps no snapshots, so one that is not cached is reported missing in the message label.
	 */
	public static class SnapshotDownloadSwingWorker extends SwingWorker<File, Void>
	{
		private final JLabel messageLabel;
		private final Map<Long, File> cache;
		private final ImageLabelComponent imageLabel;
		private final Long versionId;

		public SnapshotDownloadSwingWorker(SomoConnectionManager manager, JLabel messageLabel, ProjectResourceClient client, Map<Long, File> cache,
			ImageLabelComponent imageLabel, Long versionId)
		{
			this.messageLabel = messageLabel;
			this.cache = cache;
			this.imageLabel = imageLabel;
			this.versionId = versionId;
		}

		@Override
		protected File doInBackground()
		{
			return cache.get(versionId);
		}

		@Override
		protected void done()
		{
			try
			{
				File file = get();
				if (file != null)
				{
					imageLabel.setImage(file);
					messageLabel.setVisible(false);
					return;
				}
			}
			catch (Exception ex)
			{
				// reported as missing below
			}
			messageLabel.setText(SomoUtils.getString("somo.download.dialog.snapshot.loading.error"));
		}
	}
}

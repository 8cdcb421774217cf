// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class DataApi {
	public static final class DataItemResult implements Result {
		private final Status status;

		DataItemResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	public static final class GetFdForAssetResult implements Result {
		private final Status status;
		private final InputStream inputStream;

		GetFdForAssetResult(Status status, InputStream inputStream) {
			this.status = status;
			this.inputStream = inputStream;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public void release() {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ignored) {
			}
		}
	}

	DataApi() {
	}

	/**
	 * Keeps the item under its path, replacing the one before. An asset's Uri is read through the
	 * client's context here, as it goes to the other device: a SecurityException from its provider
	 * reaches the caller, as does Play services' own refusal.
	 */
	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
		if (PairedDevice.isRefusingDataItems())
			throw new SecurityException("Play services refused the data item");
		for (Map.Entry<String, Object> value : request.dataMap.values.entrySet()) {
			if (value.getValue() instanceof Asset) {
				byte[] data = read(client.getContext(), (Asset) value.getValue());
				if (data == null)
					return new PendingResult<>(new DataItemResult(new Status(WearableStatusCodes.ASSET_UNAVAILABLE)));
				value.setValue(Asset.createFromBytes(data));
			}
		}
		PairedDevice.keep(new DataItem(PairedDevice.LOCAL.getId(), request));
		return new PendingResult<>(new DataItemResult(Status.SUCCESS));
	}

	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
		byte[] data = read(client.getContext(), asset);
		if (data == null)
			return new PendingResult<>(new GetFdForAssetResult(new Status(WearableStatusCodes.ASSET_UNAVAILABLE), null));
		return new PendingResult<>(new GetFdForAssetResult(Status.SUCCESS, new ByteArrayInputStream(data)));
	}

	/** The asset's bytes, or null when what its Uri names can't be read. */
	private static byte[] read(Context context, Asset asset) {
		if (asset.uri == null)
			return asset.data;
		try (InputStream in = context.getContentResolver().openInputStream(asset.uri)) {
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}

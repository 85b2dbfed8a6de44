/*
 * Callback that takes a CopyBuffer block together with its BlockOfSectors message.
 */
package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

public interface IBlockReceivedListener {
	void Received(final CopyBuffer block, BlockOfSectors message);
}

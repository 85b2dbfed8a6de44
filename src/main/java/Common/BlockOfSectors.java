package Common;

/**
 * The sector description that comes with a received block.
 */
public class BlockOfSectors
{
}

package Communication;

public class BinaryDataFormatter
{
}

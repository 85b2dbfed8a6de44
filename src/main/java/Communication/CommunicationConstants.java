package Communication;

/**
 * Port numbers, socket timeouts and the one-byte type codes used on the wire.
 */
public final class CommunicationConstants
{
    // Дефолтный порт сервера для GPIO
    public static final int DEFAULT_GPIO_PORT = 4333;
    // Дефолтный порт сервера для общения без создания виртуальных соединений
    public static final int DEFAULT_SOCKET_POOL_PORT = 4440;
    // Дефолтный порт сервера для команд, которые могут возвращать большие объекты
    public static final int DEFAULT_LARGE_PORT = 4555;
    // Дефолтный порт сервера для команд, связанных с бронированием
    public static final int DEFAULT_RESERVE_PORT = 4666;
    // Дефолтный порт сервера для команд не входящих в другие диапазоны
    public static final int DEFAULT_NOTIFY_PORT = 4777;
    // Дефолтный порт сервера для запросов информации
    public static final int DEFAULT_INFORMATION_PORT = 4888;

    // Дефолтный порт сервера для GPIO
    public static final int COSSACK_GPIO_PORT = 3773;
    // Дефолтный порт сервера для приема и отправки команд
    public static final int COSSACK_SEND_RECEIVE_PORT = 4774;
    // Дефолтный порт сервера для уведомлений
    public static final int COSSACK_NOTIFY_PORT = 5775;

    // Таймаут на прием такта
    public static final int SERVER_RECEIVE_TIMEOUT = 60 * 1000;
    // Таймаут на отправку такта
    public static final int SERVER_SEND_TIMEOUT = 60 * 1000;

    // Типы полей (Байтовый аналог типовй в С#)
    public static final byte DATAFIELD_TYPE_OBJECT = 0;
    /**
     * These codes are written to the stream, so changing a value breaks compatibility with the
     * peer; 12 is not assigned.
     */
    public static final byte DATAFIELD_TYPE_ARRAY = 1;
    public static final byte DATAFIELD_TYPE_STRING = 2;
    public static final byte DATAFIELD_TYPE_CHAR = 3;
    public static final byte DATAFIELD_TYPE_INT32 = 4;
    public static final byte DATAFIELD_TYPE_BYTE = 5;
    public static final byte DATAFIELD_TYPE_SBYTE = 6;
    public static final byte DATAFIELD_TYPE_INT16 = 7;
    public static final byte DATAFIELD_TYPE_UINT16 = 8;
    public static final byte DATAFIELD_TYPE_UINT32 = 9;
    public static final byte DATAFIELD_TYPE_INT64 = 10;
    public static final byte DATAFIELD_TYPE_UINT64 = 11;
    public static final byte DATAFIELD_TYPE_BOOLEAN = 13;
    public static final byte DATAFIELD_TYPE_DATETIME = 14;
    public static final byte DATAFIELD_TYPE_DECIMAL = 15;
    public static final byte DATAFIELD_TYPE_DOUBLE = 16;
    public static final byte DATAFIELD_TYPE_GUID = 17;
    public static final byte DATAFIELD_TYPE_SINGLE = 18;
    public static final byte DATAFIELD_TYPE_TIMESPAN = 19;

    /**
     * Enum code follows the value-type codes at 20.
     */
    public static final byte DATAFIELD_TYPE_ENUM = 20;
}

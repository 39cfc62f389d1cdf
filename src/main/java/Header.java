/**
 * An item id and how many of it are held, both package-private, with no methods.
 */
class Header
    {
        short itemId;
        byte quantity;

    }

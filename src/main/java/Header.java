/**
 * A count and a flag, both package-private, with no methods.
 */
class Header
    {
        short count;
        byte flag;

    }

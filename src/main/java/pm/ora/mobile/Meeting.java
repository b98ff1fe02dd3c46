/*
 * Holds one meeting's values in public fields, with inner classes for its channel and for its
 * initiator's name and picture; it has no behavior.
 */
package pm.ora.mobile;

import java.util.Date;

class Meeting {
    public int message_id;
    public String link;
    public Date created_at;
    public Date updated_at;
    public String uuid;
    public int initiator;
    public boolean active;
    public int type;

    public Channel channel;
    public Initiator user;

    class Initiator{
        public String full_name;
        public String profile_picture;
    }
    class Channel{
        public String name;
        public String picture;
        public int type;
    }
}

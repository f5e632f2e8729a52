package com.BraviRix.Scacchi.resources;

public final class R
{
    private R() {
    }
    
    public static final class drawable
    {
        public static final int small_icon = 2130968609;
        
        private drawable() {
        }
    }
    
    public static final class string
    {
        public static final int app_name = 2131361792;
        public static final int notification_text = 2131361818;
        public static final int notification_title = 2131361819;
        
        private string() {
        }
    }
}

package valvovo;

public final class FilterState {
    
    /**
     * Static, so one filter value is shared by every caller.
     */
    private static String statusFilter = "";
    
    /** Return whether the status filter is active 
     * @return boolean */
    public static boolean isActive() {
        // Only the exact string "Active" counts; a null value set through setStatusFilter makes
        // this throw.
        return statusFilter.equals("Active");
    }

    /** Sets the status filter
     * @param value the status filter */
    public static void setStatusFilter(String value) {
        statusFilter = value;
    }
}

/*
 * Two magazine counts compared by value.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class UserStatistics extends JsonSerializable {
    public int contributed_magazine_count;
    public int magazine_contributor_count;

    public UserStatistics() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserStatistics that = (UserStatistics) o;

        return contributed_magazine_count == that.contributed_magazine_count
                && magazine_contributor_count == that.magazine_contributor_count;
    }

    @Override
    public int hashCode() {
        // Both counts feed the hash, so equal objects hash alike; counts 2 and 5 give 31*2+5 = 67.
        return (31 * contributed_magazine_count) + magazine_contributor_count;
    }
}

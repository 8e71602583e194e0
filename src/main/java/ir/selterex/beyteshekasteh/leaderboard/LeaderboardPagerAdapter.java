/*
 * Supplies the two leaderboard tabs for a ViewPager2: position 0 is the challenge leaderboard, and
 * position 1 or any other position is the match leaderboard. Each fragment it creates is also
 * remembered by position so callers can reach it later.
 */
package ir.selterex.beyteshekasteh.leaderboard;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import ir.selterex.beyteshekasteh.match.ChallengeLeaderboardFragment;
import ir.selterex.beyteshekasteh.match.MatchLeaderboardFragment;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardPagerAdapter extends FragmentStateAdapter {
    private final Map<Integer, Fragment> fragmentMap = new HashMap<>();

    public LeaderboardPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position) {

            case 0:
                fragment = new ChallengeLeaderboardFragment();
                break;
            case 1:
            default:
                fragment = new MatchLeaderboardFragment();
                break;
        }
        // Stores the latest fragment for this position, replacing any earlier one.
        fragmentMap.put(position, fragment);
        return fragment;
    }

    public Fragment getFragmentAtPosition(int position) {
        // Returns null for a position whose fragment has not been created yet.
        return fragmentMap.get(position);
    }


    @Override
    public int getItemCount() {
        return 2;
    }
}

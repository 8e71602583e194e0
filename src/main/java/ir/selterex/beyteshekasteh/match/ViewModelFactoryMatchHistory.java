/*
 * Factory that builds MatchHistoryViewModel around the given MatchHistoryRepository. The
 * isAssignableFrom check also accepts requests for a supertype of MatchHistoryViewModel. Any other
 * class throws IllegalArgumentException.
 */
package ir.selterex.beyteshekasteh.match;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ViewModelFactoryMatchHistory implements ViewModelProvider.Factory {
    private final MatchHistoryRepository repository;

    public ViewModelFactoryMatchHistory(MatchHistoryRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(MatchHistoryViewModel.class)) {
            return (T) new MatchHistoryViewModel(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}

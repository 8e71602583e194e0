/*
 * Builds PoemHistoryViewModel with the repository given to the constructor when a
 * ViewModelProvider asks; any other class makes create throw IllegalArgumentException.
 */
package ir.selterex.beyteshekasteh.model;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ir.selterex.beyteshekasteh.sync.PoemHistoryRepository;

public class ViewModelFactoryPoemHistory implements ViewModelProvider.Factory {
    private final PoemHistoryRepository repository;

    public ViewModelFactoryPoemHistory(PoemHistoryRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype request, such as ViewModel itself.
        if (modelClass.isAssignableFrom(PoemHistoryViewModel.class)) {
            return (T) new PoemHistoryViewModel(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}

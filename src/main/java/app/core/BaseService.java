package app.core;

/**
 * Base class of the app's services (ChecklistSession); it adds no members.
 */
public abstract class BaseService {
}

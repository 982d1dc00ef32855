// Stand-in for the host's user controller: the user accounts and their passwords (salted
// PBKDF2 hashes), kept in the application data dir, and the password check that signs a caller in.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.User;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserController {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ITERATIONS = 10_000;

    private final DiskStore store;
    private final ArrayList<User> users;
    /** "salt:hash" (both Base64) by user id. */
    private final LinkedHashMap<Integer, String> passwords;

    UserController(DiskStore store) {
        this.store = store;
        users = store.read("users", new ArrayList<>());
        passwords = store.read("passwords", new LinkedHashMap<>());
    }

    /** The user with the id, or when the id is null the user with the name; null when there is none. */
    public synchronized User getUser(Integer userId, String userName) {
        for (User user : users) {
            if (userId != null ? userId.equals(user.getId()) : Objects.equals(userName, user.getUsername())) {
                return user;
            }
        }
        return null;
    }

    /** Creates the user (without an id, it gets the next one) or replaces the user with its id; user names are unique. */
    public synchronized void updateUser(User user) {
        Objects.requireNonNull(user.getUsername(), "A user needs a name");
        User named = getUser(null, user.getUsername());
        if (named != null && !named.getId().equals(user.getId())) {
            throw new IllegalArgumentException("A user named " + user.getUsername() + " already exists");
        }
        User saved = DiskStore.copy(user);
        if (saved.getId() == null) {
            int next = 1;
            for (User known : users) {
                next = Math.max(next, known.getId() + 1);
            }
            saved.setId(next);
        }
        users.removeIf(known -> known.getId().equals(saved.getId()));
        users.add(saved);
        store.write("users", users);
    }

    /**
     * Sets the user's password when the policy accepts it (the stand-in's only rule: not empty).
     * Returns what the policy objects to; empty when the password was set.
     */
    public synchronized List<String> checkOrUpdateUserPassword(Integer userId, String plainPassword) {
        List<String> problems = new ArrayList<>();
        if (getUser(userId, null) == null) {
            problems.add("There is no such user.");
        } else if (plainPassword == null || plainPassword.isEmpty()) {
            problems.add("The password must not be empty.");
        } else {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            passwords.put(userId, Base64.getEncoder().encodeToString(salt) + ":"
                    + Base64.getEncoder().encodeToString(hash(plainPassword, salt)));
            store.write("passwords", passwords);
        }
        return problems;
    }

    /** The user when the name and password match, else null. */
    public synchronized User authorizeUser(String userName, String plainPassword) {
        User user = getUser(null, userName);
        String stored = user == null ? null : passwords.get(user.getId());
        if (stored == null || plainPassword == null) {
            return null;
        }
        String[] parts = stored.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[1]);
        return MessageDigest.isEqual(expected, hash(plainPassword, Base64.getDecoder().decode(parts[0]))) ? user : null;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not hash a password", e);
        }
    }
}

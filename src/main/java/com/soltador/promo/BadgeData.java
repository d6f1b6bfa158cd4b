package com.soltador.promo;

/**
 * What a BadgeButton displays (an in-app notification); nothing reads its content yet.
 */
public class BadgeData {
}
